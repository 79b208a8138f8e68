/* Part of the backend stand-in (see BackendStub): the vendor's sdk init, word check, init data, click report and device activation, and the platform's media channel, register limit, version, init data and deviceActive. */
package stubserver;

final class PlatformEndpoints {
    private PlatformEndpoints() {
    }

    static void register() {
    }
}
