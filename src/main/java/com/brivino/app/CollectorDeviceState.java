/*
 * Maps the hub's access results to a fixed set of Collector states, each carrying a display title
 * and guidance text. fromServer turns a server error code into a state, falling back to
 * UNAVAILABLE for any code it does not know. restore rebuilds a saved state from its name but
 * keeps only the states that manualOnly marks, so every other saved state, and any unreadable
 * name, comes back as CHECKING.
 */
package com.brivino.app;

/** Collector device-access states reported by the hub, with a title and user guidance for each. */
enum CollectorDeviceState {
  CHECKING("Checking access"),
  AUTHORIZED("Authorized"),
  NOT_ACTIVATED("Not Activated"),
  DEVICE_LIMIT("Device Limit Reached"),
  SUBSCRIPTION_REQUIRED("Subscription Required"),
  RESET("Authorization Reset"),
  SIGNED_OUT("Sign In Required"),
  ACCOUNT_ACTION("Account Action Required"),
  INSTALLATION_IN_USE("Installation Already Linked"),
  IDENTITY_ERROR("Installation Unavailable"),
  SERVER_UPDATE("Website Update Required"),
  UNAVAILABLE("Connection Unavailable");

  final String title;

  CollectorDeviceState(String title) {
    this.title = title;
  }

  /**
   * True for seven of the twelve states. CHECKING, AUTHORIZED, SUBSCRIPTION_REQUIRED, SIGNED_OUT
   * and UNAVAILABLE return false.
   */
  boolean manualOnly() {
    return this == NOT_ACTIVATED || this == DEVICE_LIMIT || this == RESET
        || this == INSTALLATION_IN_USE || this == IDENTITY_ERROR || this == SERVER_UPDATE
        || this == ACCOUNT_ACTION;
  }

  /**
   * For example, "DEVICE_LIMIT" is restored as DEVICE_LIMIT, but a stored "AUTHORIZED" or
   * "UNAVAILABLE" comes back as CHECKING.
   */
  static CollectorDeviceState restore(String name) {
    try {
      CollectorDeviceState state = valueOf(name);
      return state.manualOnly() ? state : CHECKING;
    } catch (Exception ignored) {
      return CHECKING;
    }
  }

  static CollectorDeviceState fromServer(String code) {
    // A switch on a null String throws NullPointerException, so callers must pass a non-null code.
    switch (code) {
      case "device_limit":
        return DEVICE_LIMIT;
      case "device_reset":
        return RESET;
      case "not_activated":
        return NOT_ACTIVATED;
      case "subscription_required":
        return SUBSCRIPTION_REQUIRED;
      // An app-update code maps to SERVER_UPDATE, whose guidance asks for a server-side patch.
      case "app_update_required":
        return SERVER_UPDATE;
      case "installation_required":
        return IDENTITY_ERROR;
      case "installation_in_use":
        return INSTALLATION_IN_USE;
      case "signed_out":
        return SIGNED_OUT;
      case "account_action_required":
        return ACCOUNT_ACTION;
      // Any unrecognised code, including an empty string, is treated as the connection being
      // unavailable.
      default:
        return UNAVAILABLE;
    }
  }

  String guidance() {
    // CHECKING and AUTHORIZED have no case of their own and fall through to the default text.
    switch (this) {
      case NOT_ACTIVATED:
        return "First registration runs automatically after sign-in when Live Intelligence access is available. If registration was interrupted, check again; manual activation is available for recovery.";
      case DEVICE_LIMIT:
        return "Your Live Intelligence access already has an active Live Collector device. Ask the owner to reset it in Command Admin → Live Collector Devices before activating this device.";
      case SUBSCRIPTION_REQUIRED:
        return "Live Intelligence access is required. Restore your subscription or grant, then check again. Your settings have been kept.";
      case RESET:
        return "Collector authorization has been reset. Sign in/activate this Collector again. Your settings have been kept.";
      case SIGNED_OUT:
        return "Sign in to Lastz-hub. This Collector registers automatically once the server confirms Live Intelligence access. No separate registration menu is needed.";
      case ACCOUNT_ACTION:
        return "Complete the required account security action on Lastz-hub, then check again.";
      case INSTALLATION_IN_USE:
        return "This installation is linked to another Lastz-hub member. Sign in with its original account or contact the owner.";
      case IDENTITY_ERROR:
        return "The saved installation identity could not be opened. Nothing has been replaced or deleted. Contact the owner; do not reinstall to work around a device limit.";
      case SERVER_UPDATE:
        return "Upload the Collector device authorization patch to Lastz-hub, then check again. Collection stays off until the server supports safe device resets.";
      case UNAVAILABLE:
        return "The website could not confirm access. Collection stops when its short authorization expires. Tap to check again.";
      default:
        return "Live Intelligence access and this installation are checked by Lastz-hub. Decode browsing is not restricted to one device.";
    }
  }
}
