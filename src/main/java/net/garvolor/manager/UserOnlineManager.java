/*
 * Stores a signed-in user as one row of y9_user_online.
 */
package net.garvolor.manager;

import net.garvolor.model.User;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserOnlineManager {

    private final JdbcTemplate jdbcTemplate;

    public UserOnlineManager(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void save(User user) {
        // H2's MERGE ... KEY (id) updates the row with this id or inserts one, so saving the same
        // user again keeps a single row.
        jdbcTemplate.update("merge into y9_user_online (id, login_name, guid_path, person_id, tenant_id,"
            + " tenant_login_name, tenant_name) key (id) values (?, ?, ?, ?, ?, ?, ?)", user.getId(),
            user.getLoginName(), user.getGuidPath(), user.getPersonID(), user.getTenantID(),
            user.getTenantLoginName(), user.getTenantName());
    }
}
