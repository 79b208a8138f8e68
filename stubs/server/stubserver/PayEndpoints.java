/* Part of the backend stand-in (see BackendStub): billing: getAllPayWay, submitOrder and query. */
package stubserver;

final class PayEndpoints {
    private PayEndpoints() {
    }

    static void register() {
    }
}
