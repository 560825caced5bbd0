/*
 * Adds nothing; it makes the abstract critical overheat alert launchable.
 */
package com.lorletix.vralertservice;

public class BatteryOverheatActivity extends CriticalOverheatActivity {}
