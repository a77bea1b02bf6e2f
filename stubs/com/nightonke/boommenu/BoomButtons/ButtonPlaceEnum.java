/* Stand-in for the BoomMenu library (no registry here serves it): only the members this app calls. */
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    SC_5_1,
    HAM_3
}
