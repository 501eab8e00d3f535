package store.husk.client;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
    }
}
