/* Stand-in for the BoomMenu library (no registry here serves it): only the members this app calls. */
package com.nightonke.boommenu.BoomButtons;

public class HamButton {
    private HamButton() {
    }

    public static class Builder extends BoomButtonBuilder<Builder> {
        private int subTextRes;

        public Builder subNormalTextRes(int res) {
            subTextRes = res;
            return this;
        }

        @Override
        int subTextRes() {
            return subTextRes;
        }
    }
}
