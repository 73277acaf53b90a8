/*
 * Reads a tenant by id from y9_tenant, mapping the id and name columns onto Tenant's properties by
 * name.
 */
package net.garvolor.manager;

import net.garvolor.model.Tenant;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class TenantManager {

    private final JdbcTemplate jdbcTemplate;

    public TenantManager(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public Tenant findOne(String tenantId) {
        // singleResult gives null when no row matches and throws when more than one does.
        return DataAccessUtils.singleResult(jdbcTemplate.query("select id, name from y9_tenant where id = ?",
            new BeanPropertyRowMapper<Tenant>(Tenant.class), tenantId));
    }
}
