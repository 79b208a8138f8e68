/* Part of the backend stand-in (see BackendStub): the Quick channel's verify, login report, order, role and device activation urls (ydConfig ACTION_*). */
package stubserver;

final class QuickEndpoints {
    private QuickEndpoints() {
    }

    static void register() {
    }
}
