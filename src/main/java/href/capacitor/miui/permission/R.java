package href.capacitor.miui.permission;

public final class R {

    private R() {
        // Prevent instantiation
    }
}
