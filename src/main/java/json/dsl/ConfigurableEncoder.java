/*
 * Encoder that also writes composite structures and exposes the Json instance configuring it.
 */
package json.dsl;

import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.Json;

public interface ConfigurableEncoder extends Encoder, CompositeEncoder {
   Json getJson();
}
