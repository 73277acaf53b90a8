/*
 * Starts the whole application on a random port with in-memory H2 and a one-partition embedded
 * Kafka broker, then sends requests through the registered filters. It checks the access-log JSON
 * left on y9logTopic and the rows left in y9_user_online. All logs are read through one shared
 * consumer into a shared list and found by request URI, because a message polled during one test
 * may belong to another.
 */
package net.garvolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.garvolor.model.Person;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** MockMvc runs the app's registered filters, which Tomcat has initialised with their settings. */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:test")
@AutoConfigureMockMvc
@EmbeddedKafka(topics = "y9logTopic", partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class GarvolorApplicationTest {

    /**
     * Static, so the consumer made in the first setup survives the new instance JUnit creates for
     * each test, and later setups skip creating it.
     */
    private static Consumer<Integer, String> consumer;

    private static final List<Map<?, ?>> sentLogs = new ArrayList<Map<?, ?>>();

    @Autowired
    private MockMvc mvc;

    @Autowired
    private FilterRegistrationBean<Filter> urlLogFilter;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void subscribe(@Autowired EmbeddedKafkaBroker broker) {
        if (consumer == null) {
            // consumerProps sets group test, auto-commit off and earliest offset reset, so logs
            // written before the subscription are still read.
            consumer = new KafkaConsumer<Integer, String>(KafkaTestUtils.consumerProps("test", "false", broker));
            broker.consumeFromAnEmbeddedTopic(consumer, "y9logTopic");
        }
    }

    @AfterEach
    void clearHolder() {
        // MockMvc runs requests on the test thread, so without this, holder values would leak from
        // one test into the next.
        Y9ThreadLocalHolder.setPerson(null);
        Y9ThreadLocalHolder.setTenantId(null);
    }

    @Test
    void sendsAccessLogOfRequest() throws Exception {
        mvc.perform(get("/job"));
        Map<?, ?> log = sent("/job");
        assertTrue(((String)log.get("id")).matches("[0-9a-f]{32}"));
        assertEquals("RSLOG", log.get("logLevel"));
        assertEquals("成功", log.get("success"));
        assertTrue(Long.parseLong((String)log.get("elapsedTime")) > 0);
        // Jackson's untyped reading gives an Integer for numbers in int range and a Long above it;
        // epoch milliseconds are above it, so a Long fits a written Date.
        assertTrue(log.get("logTime") instanceof Long && !"".equals(log.get("serverIp")));
    }

    @Test
    void takesPersonElseResolvedTenantId() throws Exception {
        Person person = new Person();
        person.setID("p1");
        person.setName("Alice");
        person.setTenantID("t1");
        person.setTenantName("Acme");
        person.setDN("cn=Alice");
        // With both set, the person wins: every user and tenant field comes from it, and t2 is
        // unused.
        Y9ThreadLocalHolder.setPerson(person);
        Y9ThreadLocalHolder.setTenantId("t2");
        mvc.perform(get("/person"));
        Map<?, ?> log = sent("/person");
        assertEquals("p1 Alice t1 Acme cn=Alice", log.get("userId") + " " + log.get("userName") + " "
            + log.get("tenantId") + " " + log.get("tenantName") + " " + log.get("dn"));

        Y9ThreadLocalHolder.setPerson(null);
        // Without a person, t2 is looked up in y9_tenant, so its row must exist first; Beta fills
        // tenantName, and concatenation prints the absent userId as null.
        jdbcTemplate.update("insert into y9_tenant (id, name) values (?, ?)", "t2", "Beta");
        mvc.perform(get("/tenant"));
        log = sent("/tenant");
        assertEquals("t2 Beta null", log.get("tenantId") + " " + log.get("tenantName") + " " + log.get("userId"));

        // An id with no tenant row still yields a log, but with tenantId null.
        Y9ThreadLocalHolder.setTenantId("unknown");
        mvc.perform(get("/unknown-tenant"));
        assertNull(sent("/unknown-tenant").get("tenantId"));
    }

    @Test
    void recordsFailureOfChain() throws Exception {
        // Called directly with chains that throw, one checked and one unchecked, to show the
        // filter rethrows each exception type yet still logs.
        Filter filter = urlLogFilter.getFilter();
        assertThrows(ServletException.class, () -> filter.doFilter(new MockHttpServletRequest("GET", "/checked"),
            new MockHttpServletResponse(), (request, response) -> {
                throw new ServletException("checked");
            }));
        assertThrows(IllegalStateException.class, () -> filter.doFilter(new MockHttpServletRequest("GET",
            "/unchecked"), new MockHttpServletResponse(), (request, response) -> {
                throw new IllegalStateException("unchecked");
            }));
        for (String message : new String[] {"checked", "unchecked"}) {
            Map<?, ?> log = sent("/" + message);
            assertEquals("出错 " + message, log.get("success") + " " + log.get("logMessage"));
            // throwable holds stack-trace text: the exception line, then a line beginning with a
            // tab and "at ".
            assertTrue(((String)log.get("throwable")).contains("Exception: " + message + "\n\tat "));
        }
    }

    @Test
    void sendsNothingForSkippedUri() throws Exception {
        // Waiting for the later request's log gives any log of the skipped one, written earlier to
        // the single partition, time to reach sentLogs.
        mvc.perform(get("/static/a.css"));
        mvc.perform(get("/after-skip"));
        sent("/after-skip");
        assertFalse(sentLogs.stream().anyMatch(log -> "/static/a.css".equals(log.get("methodName"))));
    }

    @Test
    void recordsSignedInUserOncePerSession() throws Exception {
        Map<String, Object> attributes = Map.of("guidPath", "g1", "personID", "p1", "tenantID", "t1",
            "tenantLoginName", "acme", "tenantName", "Acme");
        MockHttpSession session = new MockHttpSession();
        // An assertion under the CAS session key makes the request count as signed in as alice
        // with these attributes.
        session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION,
            new AssertionImpl(new AttributePrincipalImpl("alice", attributes)));
        mvc.perform(get("/somewhere").session(session));
        String select = "select * from y9_user_online where login_name = ?";
        // queryForMap keeps column order, so with id first, subList(1, 7) is login_name through
        // tenant_name.
        Map<String, Object> row = jdbcTemplate.queryForMap(select, "alice");
        assertEquals(List.of("alice", "g1", "p1", "t1", "acme", "Acme"),
            new ArrayList<Object>(row.values()).subList(1, 7));

        // A second request in the same session must leave every column, id included, unchanged.
        mvc.perform(get("/again").session(session));
        assertEquals(row, jdbcTemplate.queryForMap(select, "alice"));
    }

    @Test
    void passesLogout(@Autowired FilterRegistrationBean<Filter> userOnlineFilter) throws Exception {
        // No assertion: the chain's getSession() creates a session and invalidates it, and the
        // test passes if doFilter returns without throwing.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logout");
        userOnlineFilter.getFilter().doFilter(request, new MockHttpServletResponse(),
            (req, response) -> request.getSession().invalidate());
    }

    @Test
    void storesNoUserWithoutSignInAndNoSessionForSkippedUri() throws Exception {
        String count = "select count(*) from y9_user_online";
        Integer before = jdbcTemplate.queryForObject(count, Integer.class);
        mvc.perform(get("/anonymous"));
        assertEquals(before, jdbcTemplate.queryForObject(count, Integer.class));
        // getSession(false) gives null only when no session was ever created for the request.
        assertNull(mvc.perform(get("/static/a.css")).andReturn().getRequest().getSession(false));
    }

    private Map<?, ?> sent(String uri) throws Exception {
        // Up to 30 rounds, each checking cached logs, then polling up to one second, so failure
        // comes after about 30 seconds. The first match wins, so URIs must differ between tests.
        for (int i = 0; i < 30; i++) {
            for (Map<?, ?> log : sentLogs) {
                if (uri.equals(log.get("methodName"))) {
                    return log;
                }
            }
            for (ConsumerRecord<Integer, String> record : consumer.poll(Duration.ofSeconds(1))) {
                sentLogs.add(new ObjectMapper().readValue(record.value(), Map.class));
            }
        }
        throw new AssertionError("no access log of " + uri);
    }
}
