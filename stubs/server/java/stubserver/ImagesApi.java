package stubserver;

final class ImagesApi {
    static void register() {
    }
}
