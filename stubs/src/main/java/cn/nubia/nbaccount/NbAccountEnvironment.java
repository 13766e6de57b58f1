/*
 * Stand-in for the Nubia account OAuth SDK (cn.nubia), which can't be had here.
 * Chooses the Nubia account environment for the whole process. The stand-in knows only RELEASE;
 * OAuthManager answers only once an environment has been chosen.
 */
package cn.nubia.nbaccount;

public class NbAccountEnvironment {

    public enum Environment {
        RELEASE
    }

    private static volatile Environment sEnvironment;

    public static void setEnv(Environment environment) {
        sEnvironment = environment;
    }

    public static Environment getEnv() {
        return sEnvironment;
    }
}
