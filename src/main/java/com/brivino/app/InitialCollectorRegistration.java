package com.brivino.app;

/** Tracks the single automatic first registration attempt of a Collector installation. */
final class InitialCollectorRegistration {
  interface Store {
    boolean consumed();
    /** Records that the attempt was used; returns false if that could not be saved. */
    boolean consume();
  }

  private final Store store;

  InitialCollectorRegistration(Store store) {
    this.store = store;
  }

  boolean available() {
    return !store.consumed();
  }

  /**
   * Requires a signed-in check that returned HTTP 409 with "not_activated", while the single
   * attempt is still unused.
   */
  boolean canAttempt(int code, String error, boolean signedIn) {
    return signedIn && code == 409 && "not_activated".equals(error) && available();
  }

  /** Marks the attempt used when a signed-in check reports the device is not activated. */
  boolean claim(int code, String error, boolean signedIn) {
    if (!canAttempt(code, error, signedIn)) {
      return false;
    }
    rememberUsed();
    return true;
  }

  /** Saves the used marker, failing if it cannot be stored. */
  void rememberUsed() {
    // Does nothing if the attempt was already recorded. A failed save throws, so the attempt is
    // never treated as used when that is not stored.
    if (!store.consumed() && !store.consume()) {
      throw new IllegalStateException("Registration state could not be saved");
    }
  }

  /**
   * Compares state names, so a null or unknown string gives false.
   */
  static boolean priorBindingOrBlock(String state) {
    return CollectorDeviceState.AUTHORIZED.name().equals(state)
        || CollectorDeviceState.RESET.name().equals(state)
        || CollectorDeviceState.DEVICE_LIMIT.name().equals(state)
        || CollectorDeviceState.INSTALLATION_IN_USE.name().equals(state);
  }

  /**
   * Non-manual states always allow a check. NOT_ACTIVATED allows one only until the attempt is
   * used; other manual states never do.
   */
  boolean permitsAutomaticCheck(CollectorDeviceState state) {
    return !state.manualOnly() || state == CollectorDeviceState.NOT_ACTIVATED && available();
  }
}
