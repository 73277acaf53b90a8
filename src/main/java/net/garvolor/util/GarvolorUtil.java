/*
 * Lets static code get the two manager beans by bean name through Y9Context, which works only
 * after Spring has set its context.
 */
package net.garvolor.util;

import net.garvolor.manager.TenantManager;
import net.garvolor.manager.UserOnlineManager;
import net.garvolor.y9.Y9Context;

public class GarvolorUtil {

    public static TenantManager getTenantManager() {
        return (TenantManager)Y9Context.getBean("tenantManager");
    }

    public static UserOnlineManager getUserOnlineManager() {
        return (UserOnlineManager)Y9Context.getBean("userOnlineManager");
    }
}
