/*
 * Distinct request codes that let activity results and permission callbacks be told apart.
 */
package com.obmevio.android;

public interface RequestCode {
  int AUTH = 1001;
  int GOOGLE_SIGN_IN = 1002;
  int RESOLVE_ERROR = 1003;
  int EXTERNAL_PERMISSION = 1004;
  int DRAW_OVER_OTHER_APPS = 1005;
  int SCREEN_RECORD = 1006;
  int LOCATION = 1007;
  int PICKER = 1008;
}
