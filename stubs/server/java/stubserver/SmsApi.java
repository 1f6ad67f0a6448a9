package stubserver;

final class SmsApi {
    static void register() {
    }
}
