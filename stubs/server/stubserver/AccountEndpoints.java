/* Part of the backend stand-in (see BackendStub): identity submit, coupon receive, invitation, notice and the heartbeat monitor. */
package stubserver;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register() {
    }
}
