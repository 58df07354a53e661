package tech.telrilin.maps;

public final class BuildConfig {
  public static final String APPLICATION_ID = "tech.telrilin.maps";
  private BuildConfig() {}
}
