/*
 * Decides whether the planned city packages are all in place: at least one city must be selected,
 * and every selected city must be ready.
 */
package tech.telrilin.maps;

import java.util.function.Predicate;

final class CityReadiness {
  private CityReadiness() {}

  static boolean allSelectedReady(String[] ids, Predicate<String> selected, Predicate<String> ready) {
    boolean any = false;
    for (String id : ids) {
      if (!selected.test(id)) continue;
      if (!ready.test(id)) return false;
      any = true;
    }
    return any;
  }
}
