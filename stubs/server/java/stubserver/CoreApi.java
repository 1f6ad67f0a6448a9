package stubserver;

final class CoreApi {
    static void register() {
    }
}
