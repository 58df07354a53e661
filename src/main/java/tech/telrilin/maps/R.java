package tech.telrilin.maps;

public final class R {
  private R() {}
  public static final class drawable { public static int dme_crest = 0x7f040019, dme_mark = 0x7f04001a, icon = 0x7f040024; private drawable() {} }
}
