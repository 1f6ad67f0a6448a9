package stubserver;

final class ContactsApi {
    static void register() {
    }
}
