/* Part of the backend stand-in (see BackendStub): role report, logout, version (update) and the APK download. */
package stubserver;

final class ReportEndpoints {
    private ReportEndpoints() {
    }

    static void register() {
    }
}
