package com.wn.retail.jpos113base.trace;

/**
 * Trace of a service (WNBaseService, WNBaseServiceEventQueue), selected per trace profile.
 * The level mask of profile P comes from the system property "WNTrace.P" (else "WNTrace", else 0 = off):
 * module 1, level bits 1 = method calls, 2 = events, 4 = exceptions. Output goes to System.out.
 */
public class Trace
{
    private final String profileName;
    private final int levelMask;

    public Trace(String profileName)
    {
        this.profileName = profileName;
        int mask = 0;
        try {
            mask = Integer.decode(System.getProperty("WNTrace." + profileName, System.getProperty("WNTrace", "0")).trim());
        } catch (NumberFormatException e) {
            mask = 0;
        }
        this.levelMask = mask;
    }

    public boolean isOn(int module, int levelMask)
    {
        return module == 1 && (this.levelMask & levelMask) != 0;
    }

    public void println(int module, int level, String text)
    {
        if (isOn(module, level))
            System.out.println("[" + profileName + "] " + text);
    }
}
