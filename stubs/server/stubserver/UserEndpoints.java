/* Part of the backend stand-in (see BackendStub): the user endpoints: login, registration, reset password, verify codes, one-key login, bind game and the pay host's initalVerify. */
package stubserver;

final class UserEndpoints {
    private UserEndpoints() {
    }

    static void register() {
    }
}
