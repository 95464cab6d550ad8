// Stand-in for Google Play's billing client: a product's details. The stand-in store knows no
// product, so none is ever made.
package com.android.billingclient.api;

public class SkuDetails {
}
