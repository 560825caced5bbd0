/*
 * Declares a subclass of CriticalOverheatActivity that adds no members.
 */
package com.lorletix.vralertservice;

public class ThermalOverheatActivity extends CriticalOverheatActivity {
}
