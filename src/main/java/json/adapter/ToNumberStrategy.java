package json.adapter;

import java.io.IOException;

public interface ToNumberStrategy {

  /**
   * Reads a number from json.
   */
  Number read(json.stream.JsonReader2 in) throws IOException;

}
