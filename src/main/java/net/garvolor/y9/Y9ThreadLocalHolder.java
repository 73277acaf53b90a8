/*
 * Holds a person and tenant id per thread; each value stays until it is set again, so a reused
 * thread keeps it unless it is reset to null.
 */
package net.garvolor.y9;

import net.garvolor.model.Person;

public class Y9ThreadLocalHolder {

    private static final ThreadLocal<Person> PERSON = new ThreadLocal<Person>();

    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();

    public static Person getPerson() {
        return PERSON.get();
    }

    public static void setPerson(Person person) {
        PERSON.set(person);
    }

    public static String getTenantId() {
        return TENANT_ID.get();
    }

    public static void setTenantId(String tenantId) {
        TENANT_ID.set(tenantId);
    }
}
