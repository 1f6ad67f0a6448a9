package stubserver;

final class GalleryApi {
    static void register() {
    }
}
