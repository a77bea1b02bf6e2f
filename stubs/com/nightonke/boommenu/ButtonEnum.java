/* Stand-in for the BoomMenu library (no registry here serves it): only the members this app calls. */
package com.nightonke.boommenu;

public enum ButtonEnum {
    TextOutsideCircle,
    Ham
}
