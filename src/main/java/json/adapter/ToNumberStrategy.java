package json.adapter;

import java.io.IOException;

public interface ToNumberStrategy {

  /**
   * Reads a number from json.
   */
  Number read(com.google.gson.stream.JsonReader in) throws IOException;

}
