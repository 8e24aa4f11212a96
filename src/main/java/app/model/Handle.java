/*
 * Gives objects a random hex id and keeps them in a static map shared by the whole program, so
 * other code can fetch them by id through find until unregister removes them.
 */
package app.model;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Handle {
  public static final ConcurrentHashMap<String, Handle> registry = new ConcurrentHashMap<>();
  private String id;
  private Object payload = null;

  public void register(Object payload) {
    try {
      Random random = new Random();
      this.payload = payload;

      //    force unique id
      int[] number = new int[3];
      do {
        for (int i = 0; i < 3; i++) {
          number[i] = random.nextInt();
        }
        // Each int prints as hex at least four characters wide, padded with spaces: 26 gives "
        // 1A" and -1 gives "FFFFFFFF".
        this.id = String.format("%4X%4X%4X", number[0], number[1], number[2]);
      } while (Handle.registry.get(this.id) != null);
      Handle.registry.put(id, this);
    } catch (Exception ignored){}
  }

  public Object getPayload() {
    return this.payload;
  }

  public String getId() {
    return id;
  }

  public static Handle find(String id) {
    try{
      // ConcurrentHashMap rejects a null key, so find(null) lands in the catch and returns null,
      // as an unknown id does.
      return Handle.registry.get(id);
    } catch (Exception e){
      return null;
    }
  }

  public void unregister() {
    try{
      Handle.registry.remove(this.id);
    }catch (Exception ignored){}
  }
}
