// Stand-in for Play Billing's purchase; none is ever made.
package com.android.billingclient.api;

public final class Purchase {
}
