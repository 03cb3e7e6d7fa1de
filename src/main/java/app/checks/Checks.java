package app.checks;

public final class Checks {
    private Checks() {
    }

    /**
     * Fails with a NullPointerException naming the value when it is null.
     */
    public static void checkValue(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
