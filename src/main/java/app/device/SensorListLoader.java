/*
 * Turns sensor-list bytes into sensor lists, falling back to embedded Base64 defaults whenever the
 * input is missing or fails to parse. loadSensors parses through SignalTypes via the private
 * parseSensors helper. It tops up a list holding fewer than two real sensors with default real
 * sensors whose names are not yet present, and it never returns null. parseSensorsResult parses
 * through SensorDefinition's companion instead and wraps the list in a SensorsResult, together
 * with the bytes it was read from. Both paths swallow the parsers' checked exceptions after
 * printing a stack trace, so a failure shows up only as the fallback being taken.
 */
package app.device;

import android.content.Context;
import android.util.Base64;

import logging.Logger;
import app.sensor.SensorDefinition;
import app.sensor.SignalTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads sensor definitions from raw bytes or returns the app's default sensor list.
 */
public final class SensorListLoader {
    /**
     * Shared instance; the private constructor below makes this the only way to reach the loader's
     * instance methods.
     */
    public static final SensorListLoader INSTANCE = new SensorListLoader();

    private SensorListLoader() {
    }

    /**
     * Pairs a parsed sensor list with the byte array it was parsed from; parseSensorsResult always
     * passes a non-null list and a non-null array here.
     */
    public static final class SensorsResult {
        private final ArrayList sensors;
        /**
         * Source of the list: the caller's input bytes, the decoded default bytes, or an empty
         * array when neither could be parsed.
         */
        private final byte[] rawBytes;

        public SensorsResult(ArrayList sensors, byte[] rawBytes) {
            this.sensors = sensors;
            this.rawBytes = rawBytes;
        }

        public final ArrayList getSensors() {
            return this.sensors;
        }
    }

    /**
     * Returns null for null input and for any IOException, SensorParseException or
     * XmlPullParserException from SignalTypes.parseList, so callers cannot tell missing input from
     * malformed input; other runtime exceptions still propagate.
     */
    private final ArrayList parseSensors(Context ctx, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return SignalTypes.parseList(ctx, bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (SignalTypes.SensorParseException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns a non-null list: the parsed input, possibly extended with defaults; otherwise
     * the parsed defaults; otherwise an empty list. When the input parses, the returned list is
     * that same list object, changed in place by the addAll below.
     */
    public final ArrayList loadSensors(Context ctx, byte[] bytes) {
        ArrayList parsed = parseSensors(ctx, bytes);
        if (parsed != null) {
            // Counts only entries whose isReal() is true; the threshold below compares against
            // this count, not against the list size.
            int realSensorCount = 0;
            if (!parsed.isEmpty()) {
                for (Object obj : parsed) {
                    if (((SignalTypes) obj).isReal()) {
                        realSensorCount++;
                        // An int that wraps past Integer.MAX_VALUE turns negative, so this check
                        // makes the count fail through Kotlin's overflow error instead of silently
                        // producing a wrong number.
                        if (realSensorCount < 0) {
                            CollectionsKt.throwCountOverflow();
                        }
                    }
                }
            }
            // Too few real sensors: add the default ones whose names the parsed list lacks
            if (realSensorCount < 2) {
                // The embedded defaults are Base64-decoded with flag 0 (Base64.DEFAULT) and then
                // parsed by the same helper as the input, so they must be in the same format.
                ArrayList baseSensors = parseSensors(ctx, Base64.decode("H4sICJTJtGYAA1JFQ1RFTVAA7d1rb6LaHsfxt2Lm0TnJRkVRIGG7Y+1lN6edmtqZMzNPJktYdshWMIid9rz6s5aoVXrRFor/RX59UkWLyFcot090/rqfjCt3PJr5YfDnJ71a/1ThgRt6fnD756d5PNL09qe/Os41d8NIDrzhk+mYxXz2zLCO85lNeOdycHFT+e3Hvyqfw/tKT3dqi8HO6mnnxx29bteHntHWhp7V0IxmvaXZ7WZbsxqm5VltbraZ6dQ2/uDxxc6PK7WO83d38Lf8fcNuZ/L3Mb/zXX7zMOUd8aKX3PNdNq529atg7Ac8edSpbTzLGcRz72Fxsz84c2qPd50bf8JnMZtM+zzyQ09MrJiU1DDxgjM38qexmG3yFStdvcICb/2ONx92+lE45VHsy5m2efs85pOO8x/+IMcgpuLn5Xwc+70wCLgbh5FTkw85i4kaPMzEk6tHYTjmLBDTs5jSr2w8552baC7eW3LbqSUjfRz1EYtjHi3e2jMjHMSRmKfb47sQ6fz5JD3K2uakb93p/WJiksePt5YfhJNvZ+v4F2wohp86teSGMwjn0TLFNfst5v/jfedL4Medr05t8XudOnnGY+zkg5DcHogqbCzvL6fg83wy5FFHvPz2AOc0jCYs7pwHsd52ast7zuk8cGUrOYbz2ZE/Dccs6ojuj3fE8ONeMkj8Fveu+WzqR0yEekgGbw5wzidT7rHA5b1f3P1HTkhqiDMQn1DeqVfrix/xhGSAczUazXgsR7m8lQQ7uTyrDubDCQ9iNtZOV8kG4jMpPuK313L5a9TFX20NWb//Z9o0tts0Cm7TKGubRg5tmttt9ILbNMvaRs+hjbHd5rLoOEaJ4pycaZd5NGmlmhS9MmuVrEke6zBzu8lV0U3a5WpylUeTdqpJ0esus2RN8lh3WdtNes2Cm1jlaiLnX+YmdqqJUXATu2RNjByayP3wrZ3JohcUOQFlqnKax5Kip3fxi15U9DLt5MsquSwrqZ37k6L/0etl2r2/OtNO8vhPr6d260+K3iTWy7RjL6tk3iY+6qeXlN5Z0VGy7TzqBUZptHZWkbMva5LUYnLBR3Hlgt8W3SXbDiSxLpdn1Rt/KN6oP9PEvKzKmZq9VOpY2LV/++sgqbLtVxJPtZirWVt1h1444UG3t11sObhyfd4v+vh/ti2EHJvVdzWr661Gy260DLNp7aonX6h6Gd5xecRZOw+8uZj4O15dzugXMu5b8eZXGLH7dMRk6CEaZtueUK1hMp8zJlx+EI5TDZNXkZNfWX9Uim2Z7bxCES31xepud7rHeam9ttjpb1vqXim2+mAUG4zMdmOewV5Zxvbu1Z17fvg1HM8nPPXfTj5QWT2yZ63N603e1YnMduTOlaTVrhvGzg2UQRBGvHoS3PFxOBWLmJypWVeKrsvHXEy2ePs/v21H+1bp3vuz/Reu21wWLjJblK9Hs812q93cVewsYnd+/FD99uri9b5a37drfT9IrWznMIjW+v4BtX5s1/pxkFrZzm4QrfUjn1r9iM9m84int/E/s5mYl6tH9y/mTv5uXOVyTVC2sx+FVWvWW7rVqtuG2bJts7HX9sdqtmo98f7mY1ZdzO2su9yrsaY3HC/Z7J+Dlsx2xqSokplCynmctd9FctxlawNyMvTFPmFl+dC+6S6+fMvlyi/6i+DOw/YX84kfyD/Ltol/dCO24mN2m9rAXw6s/Gs4nvM4DONf/y766jz6C9fORsu5qB2tZmLG3bGAjcPb13uxxXMKj0X/GOTesZK5nK1UT+zYvd7JFc8ovBL9o4x7V5JzOOOaLwEdO1Z/yZMKL6XAMcS9V37JLMy46luddTlls/SmxPLMS/JIsZnoHznMftj+5H4q3r68uePcy5tPvjxtuTwBc4iU6hxczCXlq6dg9j8kkhyyfHJouLBjwmYJNjwWc0zbGPezVaz6a1lWtxacdMQjLqZi8/bjtVPrQatsj3+5GlviQJ4kT8jOcy9Z23id2ubr156xrS9y1//u1K4mN01L9zSzbjHNcN26ZreNkTYaiV1bzq3miDWhXaFdoV2hXZVrA+1Ktw20K6040K40m0C7kmsC7UqwCbQruSbQrgSbQLsSrALtSrIKtCu1KtCuVKtAu1KjetCuNLtAuyqbCtpV2fP00K5lagjtqhyehHZVLBi0K7QrtCu069tqQbtCu0K7QrtCu0K7QrtSvkYe2pV+I2hXBWNBu6pQCdpVlVLQrofeAIR23SOlOgcXoV03roMuwYYHtOtiQgYxCzwWeZX+4GwHe/VGVoPzlq3p7YahGcOmrg1bhqUxQ2cuZ55rmG3V2Osfy7crfwd+UGnqrXrl6l78ofjvuTCxX32Ph5XHiYGMhYyFjIWMhYyl1AYyllYcyFiaTSBjyTWBjCXYBDKWXBPIWIJNIGMJVoGMJVkFMpZaFchYqlUgY6mxPshYml0gY5VNBRmr7Dl9yNgyNYSMVQ5aQsYqFgwyFjIWMhYy9m21IGMhYyFjIWMhYyFjIWMpX08PGUu/EWSsgrEgY1WoBBmrSinI2ENvAELG7pFSnYOLkLEb10GXYMMjZxk76Pe37mwD1M3Zu6lAFxxTaswVxlxBUOlK0w3W27NJor4fDPz/cQkFVjflsCSIfIKEoQMJQ8WUd7q3t3Ln0r/jiRhdP+Acsbm3eGN2W77X9V3nmMVsMVrxeV/fdk7H4e9eGMRROO6IGSpabwxwxGijuBdOJizwFvp1EIfT5f3FRM/H482H5Xjl5ITzWJ5ukROwOUjM+s1ZWduay2XAyM8AZLGKqeuezbTRsNXUDM4MbdisDzXL03VzNDJd17VzAciF0OPlN+4+UcdAxkDGQMZAxkDG1NoAGdOKA2RMswmQMbkmQMYEmwAZk2sCZEywCZAxwSpAxiSrABlTqwJkTLUKkDE1IQlkTLMLkLGyqYCMlb08Asi4TA2BjJUzq0DGigUDMgYyBjIGMn5bLSBjIGMgYyBjIGMg49yQ8cEpQpP+IZJCKMJ2Fthv2G/Yb9hvNWLBfqtQCfZblVKw34feLof93iOlOsd8D2q/gYyBjLMh48U3Hot3WtnaW98QxK5ltIa2aWo2565mNC1TY7pla8xq60xvGG1XXqsIcgxyDHIMcqxmG5Bjum1AjmnFATmm2QTkmFwTkGOCTUCOyTUBOSbYBOSYYBWQY5JVQI6pVQE5ploF5JialwQ5ptkF5FjZVCDHyp6VBzkuU0OQY+UEK8ixYsFAjkGOQY5Bjt9WC+QY5BjkGOQY5BjkGN9rTJkOwbbSbwTbqmAs2FYVKsG2qlIKtvXQG4CwrXukVOfgImwrbKtitlUyz0F38AxkZU3WHLZ0pg2NlqsZ9ZGnWbzBNLtptRtDl4+azWEBkHU9gYQwq/zQhMFG073U6bE/Y8PxK5D1y4xHYp3GoxHbe6Qrm/zyWDPJ21M2nqlCb096Z5XrLvztuy837J1pcv5lvgj06fWGlYuiu1C+OHd9fyD+1cfLZVKues4v+z+P+nqw8Sfpp7wn6kUeUdMX9sqoRWP3Ml3bK7vkYdxT1yd2T01g3Sw4YTEDM1dppatY4LrZqlj5e92ToiFPmbyutAl5OJ6U1z0pmryVyevKJnmIN+vAtKpMXjcvWWUfGFaVyevm4qqe8bpdgN3M/+c/Qux2QXYzd/kIs9s9/QG0m7HLj+zE7elxNEpoV34rAR3ctucBF+068779E7d7MHr42r4krTqHoodKgF7lU+UBeoFEgUSBRIFEgUSBRCkHAxItDxLV37B5AiV6cCX6TtMLJXoQJfrOWlCiB1Gi+9eCEs1YjY4SxReb5oA2iv9i00r3Ded94T/hPxVqtKf/fMM6DgK0gFwQoCpUelmAvuGMCgzo4Q3oO06rQIFCgUKBQoFCgb5bgW5co/Rh3nPn15hyXne9tm5oDde0NMO1LM22zabGzSHno5Ztu7YO/Qn9Cf1ZlqsJoT+hP1+MCv0J/Qn9Cf0J/Qn9OYX+JNsE+pNeE+hPek2gP8llgf4k3AX6k2YX6E/ozw+uA/0J/UkhFfSnqqe1oT/L1BD6UzlMCP2pWLBc9CcoISghKCEoobq1QAlpVKNDCWHWYNZg1mDWFMoFs6ZCJZg1dVrBrBHYJoRZ250SZg1mDWYtV7NWkXd6+jNizRzWR7bddjXdHNqawUeuZhv1hmY22rrttRttw3ZzEWtXgfgQ88Lc2h/Ltwy/Br+W+xUDJboeCn4Nfu3FqPBr8Gvwa/Br8Gvwa1P4NbJN4NfoNYFfo9cEfo1cFvg1wl3g12h2gV+DX/vgOvBr8GsUUsGvqXqKG36tTA3h15TjUPBrigXDtxfi2wtBDkEO31gL5BDkEOQQ5JAUOcS3F+ZAN/DthaqUggSl3wgSVMlckKAqVIIEVacVJCiBTXVI0N0p1Tl6CAkKCXpwCfp02Kzzf9MFHR6p1AEA".getBytes(Charsets.US_ASCII), 0));
                ArrayList firmwareSensors = parsed;
                // collectionSizeOrDefault returns the list's own size here because it is a
                // Collection, so the name list is presized to hold one name per parsed entry.
                Collection realNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(firmwareSensors, 10));
                for (Object sensor : firmwareSensors) {
                    realNames.add(((SignalTypes) sensor).getName());
                }
                // The set holds names from every parsed entry, real or not, and collapses
                // duplicate names into one.
                Set firmwareNames = CollectionsKt.toSet(realNames);
                Collection namesList = new ArrayList();
                for (Object candidate : baseSensors) {
                    SignalTypes sig = (SignalTypes) candidate;
                    // Example: the input holds real A and non-real B, and the defaults hold real
                    // A, B and C; A and B are skipped because their names are already present, so
                    // only C is appended. The input then has two real sensors, A and C.
                    if (sig.isReal() && !firmwareNames.contains(sig.getName())) {
                        namesList.add(candidate);
                    }
                }
                // Defaults go after the input's own entries, so the input order comes first; an
                // empty input list receives every real default.
                parsed.addAll(namesList);
            }
        }
        // Reached only when the input was null or failed to parse, because a non-null parse result
        // is kept even when it has been topped up.
        if (parsed == null) {
            parsed = parseSensors(ctx, Base64.decode("H4sICJTJtGYAA1JFQ1RFTVAA7d1rb6LaHsfxt2Lm0TnJRkVRIGG7Y+1lN6edmtqZMzNPJktYdshWMIid9rz6s5aoVXrRFor/RX59UkWLyFcot090/rqfjCt3PJr5YfDnJ71a/1ThgRt6fnD756d5PNL09qe/Os41d8NIDrzhk+mYxXz2zLCO85lNeOdycHFT+e3Hvyqfw/tKT3dqi8HO6mnnxx29bteHntHWhp7V0IxmvaXZ7WZbsxqm5VltbraZ6dQ2/uDxxc6PK7WO83d38Lf8fcNuZ/L3Mb/zXX7zMOUd8aKX3PNdNq529atg7Ac8edSpbTzLGcRz72Fxsz84c2qPd50bf8JnMZtM+zzyQ09MrJiU1DDxgjM38qexmG3yFStdvcICb/2ONx92+lE45VHsy5m2efs85pOO8x/+IMcgpuLn5Xwc+70wCLgbh5FTkw85i4kaPMzEk6tHYTjmLBDTs5jSr2w8552baC7eW3LbqSUjfRz1EYtjHi3e2jMjHMSRmKfb47sQ6fz5JD3K2uakb93p/WJiksePt5YfhJNvZ+v4F2wohp86teSGMwjn0TLFNfst5v/jfedL4Medr05t8XudOnnGY+zkg5DcHogqbCzvL6fg83wy5FFHvPz2AOc0jCYs7pwHsd52ast7zuk8cGUrOYbz2ZE/Dccs6ojuj3fE8ONeMkj8Fveu+WzqR0yEekgGbw5wzidT7rHA5b1f3P1HTkhqiDMQn1DeqVfrix/xhGSAczUazXgsR7m8lQQ7uTyrDubDCQ9iNtZOV8kG4jMpPuK313L5a9TFX20NWb//Z9o0tts0Cm7TKGubRg5tmttt9ILbNMvaRs+hjbHd5rLoOEaJ4pycaZd5NGmlmhS9MmuVrEke6zBzu8lV0U3a5WpylUeTdqpJ0esus2RN8lh3WdtNes2Cm1jlaiLnX+YmdqqJUXATu2RNjByayP3wrZ3JohcUOQFlqnKax5Kip3fxi15U9DLt5MsquSwrqZ37k6L/0etl2r2/OtNO8vhPr6d260+K3iTWy7RjL6tk3iY+6qeXlN5Z0VGy7TzqBUZptHZWkbMva5LUYnLBR3Hlgt8W3SXbDiSxLpdn1Rt/KN6oP9PEvKzKmZq9VOpY2LV/++sgqbLtVxJPtZirWVt1h1444UG3t11sObhyfd4v+vh/ti2EHJvVdzWr661Gy260DLNp7aonX6h6Gd5xecRZOw+8uZj4O15dzugXMu5b8eZXGLH7dMRk6CEaZtueUK1hMp8zJlx+EI5TDZNXkZNfWX9Uim2Z7bxCES31xepud7rHeam9ttjpb1vqXim2+mAUG4zMdmOewV5Zxvbu1Z17fvg1HM8nPPXfTj5QWT2yZ63N603e1YnMduTOlaTVrhvGzg2UQRBGvHoS3PFxOBWLmJypWVeKrsvHXEy2ePs/v21H+1bp3vuz/Reu21wWLjJblK9Hs812q93cVewsYnd+/FD99uri9b5a37drfT9IrWznMIjW+v4BtX5s1/pxkFrZzm4QrfUjn1r9iM9m84int/E/s5mYl6tH9y/mTv5uXOVyTVC2sx+FVWvWW7rVqtuG2bJts7HX9sdqtmo98f7mY1ZdzO2su9yrsaY3HC/Z7J+Dlsx2xqSokplCynmctd9FctxlawNyMvTFPmFl+dC+6S6+fMvlyi/6i+DOw/YX84kfyD/Ltol/dCO24mN2m9rAXw6s/Gs4nvM4DONf/y766jz6C9fORsu5qB2tZmLG3bGAjcPb13uxxXMKj0X/GOTesZK5nK1UT+zYvd7JFc8ovBL9o4x7V5JzOOOaLwEdO1Z/yZMKL6XAMcS9V37JLMy46luddTlls/SmxPLMS/JIsZnoHznMftj+5H4q3r68uePcy5tPvjxtuTwBc4iU6hxczCXlq6dg9j8kkhyyfHJouLBjwmYJNjwWc0zbGPezVaz6a1lWtxacdMQjLqZi8/bjtVPrQatsj3+5GlviQJ4kT8jOcy9Z23id2ubr156xrS9y1//u1K4mN01L9zSzbjHNcN26ZreNkTYaiV1bzq3miDWhXaFdoV2hXZVrA+1Ktw20K6040K40m0C7kmsC7UqwCbQruSbQrgSbQLsSrALtSrIKtCu1KtCuVKtAu1KjetCuNLtAuyqbCtpV2fP00K5lagjtqhyehHZVLBi0K7QrtCu069tqQbtCu0K7QrtCu0K7QrtSvkYe2pV+I2hXBWNBu6pQCdpVlVLQrofeAIR23SOlOgcXoV03roMuwYYHtOtiQgYxCzwWeZX+4GwHe/VGVoPzlq3p7YahGcOmrg1bhqUxQ2cuZ55rmG3V2Osfy7crfwd+UGnqrXrl6l78ofjvuTCxX32Ph5XHiYGMhYyFjIWMhYyl1AYyllYcyFiaTSBjyTWBjCXYBDKWXBPIWIJNIGMJVoGMJVkFMpZaFchYqlUgY6mxPshYml0gY5VNBRmr7Dl9yNgyNYSMVQ5aQsYqFgwyFjIWMhYy9m21IGMhYyFjIWMhYyFjIWMpX08PGUu/EWSsgrEgY1WoBBmrSinI2ENvAELG7pFSnYOLkLEb10GXYMMjZxk76Pe37mwD1M3Zu6lAFxxTaswVxlxBUOlK0w3W27NJor4fDPz/cQkFVjflsCSIfIKEoQMJQ8WUd7q3t3Ln0r/jiRhdP+Acsbm3eGN2W77X9V3nmMVsMVrxeV/fdk7H4e9eGMRROO6IGSpabwxwxGijuBdOJizwFvp1EIfT5f3FRM/H482H5Xjl5ITzWJ5ukROwOUjM+s1ZWduay2XAyM8AZLGKqeuezbTRsNXUDM4MbdisDzXL03VzNDJd17VzAciF0OPlN+4+UcdAxkDGQMZAxkDG1NoAGdOKA2RMswmQMbkmQMYEmwAZk2sCZEywCZAxwSpAxiSrABlTqwJkTLUKkDE1IQlkTLMLkLGyqYCMlb08Asi4TA2BjJUzq0DGigUDMgYyBjIGMn5bLSBjIGMgYyBjIGMg49yQ8cEpQpP+IZJCKMJ2Fthv2G/Yb9hvNWLBfqtQCfZblVKw34feLof93iOlOsd8D2q/gYyBjLMh48U3Hot3WtnaW98QxK5ltIa2aWo2565mNC1TY7pla8xq60xvGG1XXqsIcgxyDHIMcqxmG5Bjum1AjmnFATmm2QTkmFwTkGOCTUCOyTUBOSbYBOSYYBWQY5JVQI6pVQE5ploF5JialwQ5ptkF5FjZVCDHyp6VBzkuU0OQY+UEK8ixYsFAjkGOQY5Bjt9WC+QY5BjkGOQY5BjkGN9rTJkOwbbSbwTbqmAs2FYVKsG2qlIKtvXQG4CwrXukVOfgImwrbKtitlUyz0F38AxkZU3WHLZ0pg2NlqsZ9ZGnWbzBNLtptRtDl4+azWEBkHU9gYQwq/zQhMFG073U6bE/Y8PxK5D1y4xHYp3GoxHbe6Qrm/zyWDPJ21M2nqlCb096Z5XrLvztuy837J1pcv5lvgj06fWGlYuiu1C+OHd9fyD+1cfLZVKues4v+z+P+nqw8Sfpp7wn6kUeUdMX9sqoRWP3Ml3bK7vkYdxT1yd2T01g3Sw4YTEDM1dppatY4LrZqlj5e92ToiFPmbyutAl5OJ6U1z0pmryVyevKJnmIN+vAtKpMXjcvWWUfGFaVyevm4qqe8bpdgN3M/+c/Qux2QXYzd/kIs9s9/QG0m7HLj+zE7elxNEpoV34rAR3ctucBF+068779E7d7MHr42r4krTqHoodKgF7lU+UBeoFEgUSBRIFEgUSBRCkHAxItDxLV37B5AiV6cCX6TtMLJXoQJfrOWlCiB1Gi+9eCEs1YjY4SxReb5oA2iv9i00r3Ded94T/hPxVqtKf/fMM6DgK0gFwQoCpUelmAvuGMCgzo4Q3oO06rQIFCgUKBQoFCgb5bgW5co/Rh3nPn15hyXne9tm5oDde0NMO1LM22zabGzSHno5Ztu7YO/Qn9Cf1ZlqsJoT+hP1+MCv0J/Qn9Cf0J/Qn9OYX+JNsE+pNeE+hPek2gP8llgf4k3AX6k2YX6E/ozw+uA/0J/UkhFfSnqqe1oT/L1BD6UzlMCP2pWLBc9CcoISghKCEoobq1QAlpVKNDCWHWYNZg1mDWFMoFs6ZCJZg1dVrBrBHYJoRZ250SZg1mDWYtV7NWkXd6+jNizRzWR7bddjXdHNqawUeuZhv1hmY22rrttRttw3ZzEWtXgfgQ88Lc2h/Ltwy/Br+W+xUDJboeCn4Nfu3FqPBr8Gvwa/Br8Gvwa1P4NbJN4NfoNYFfo9cEfo1cFvg1wl3g12h2gV+DX/vgOvBr8GsUUsGvqXqKG36tTA3h15TjUPBrigXDtxfi2wtBDkEO31gL5BDkEOQQ5JAUOcS3F+ZAN/DthaqUggSl3wgSVMlckKAqVIIEVacVJCiBTXVI0N0p1Tl6CAkKCXpwCfp02Kzzf9MFHR6p1AEA".getBytes(Charsets.US_ASCII), 0));
        }
        // Last resort when the defaults also fail to parse, so callers never receive null.
        if (parsed == null) {
            parsed = new ArrayList();
        }
        return parsed;
    }

    /**
     * Parses through SensorDefinition rather than SignalTypes and records which bytes produced the
     * list. It tries the input first, then the embedded defaults, and finally falls back to an
     * empty list with an empty byte array.
     */
    public final SensorsResult parseSensorsResult(byte[] bytes) {
        ArrayList sensors = null;
        // Starts as the caller's bytes, so a successful parse of the input keeps them as the
        // recorded source.
        byte[] finalBytes = bytes;
        if (bytes != null) {
            try {
                sensors = SensorDefinition.companion.parseCompressed(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }
        // Covers null input, a caught parse exception and a parser that returns null; the log line
        // is written in each of these cases.
        if (sensors == null) {
            Logger.INSTANCE.log("Did not get sensors list from device, using default instead");
            try {
                // The Base64 text is turned into bytes with the US-ASCII charset before decoding.
                byte[] baseBytes = "H4sICJOzWFQC/3RtcGZpbGUA7Zrfc6IwEMf/Fcb3A+nDPaV0KtqOU3+Nen2PumrmIGESsHp//YXgD4Q41/bQUeFJ2F3WwPfjJllET2vfM1bABWH0sWab9ZoBdMpmhC4ea1E4/2H/rD05aARUMC52Bw7qYR+c58mM+UCNAYE/DFnKhlwcwoLxjTMEERCOQ3mMrL0VdTGh400Aym922QpkihBZezvq4Al42eSJEY2iiQpSVnMbg6ydGf2iJDQsB71EdBrKe4qPmzDHkReOsB948r6GcijOQx1ZOjvqEkr8yD8y9nBPjk/jkDezPhGtcaC2aJCAeZg7NrIOJ6jtBzDDdAruEqa/HTm0jAW11iFwir0B+wD+jr0I4iiN9ThSPZMeo5CJTZ5VWzRd9WXxpzxLCZaY0wbpf47WRI5369yfyae/hUILx7A9OBcaKnUGjDadRVL5FZQaDvvK4WiwcGl0YCFyaLS6r1okpN0ckwnBHhF5IlL5MjxIY4YA5x1Z6vMTHFQgnBmEVus1j0DrBAKxPau8Mh5rHst5TqHtOPrTQsvc9X8qXS+B0m8apd0TSr/plHYvrvRD8UqX4DfdgXlotDaQl7t/Qu6+Ru5DllxFn4c3W9LrJZFfTbuFTO2HdPmZ3bxpFkpQCoZksSygFqTSZCBQnqoaXDsBxZWDVD5NPbhtHEpQEKQy8Z4ee1/CIXVVloeUK8ODuyS0QuF6URgvgftsyqLAg+91iF489jEGP8hTcZw7A0baafawwF6fx/xUfaKCGbELYIRxvD5Pg/k4t7a/nIRUZFxl9eBKvjO0l3eqn+wsV1hcLRYDCpHP5nJi+B4VAw5CRBzyVKQzZ4tFylWtN651LmlwGSD8Ly08u1gIkOPUvHHYZbtsR/LCytv38bYp0SppFhWpvpGkvKcGZXlw2PYKCuVhm/OumlQlIELtCImQF59lI7rNrNuGKtd/bkLLs3JoupdZN1i7/zv9BXWxSsggJQAA".getBytes(Charsets.US_ASCII);
                byte[] defaultBytes = Base64.decode(baseBytes, Base64.DEFAULT);
                sensors = SensorDefinition.companion.parseCompressed(defaultBytes);
                // Assigned only after the default parse succeeds, so the bytes in the result
                // always match the list it holds.
                finalBytes = defaultBytes;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }
        // Both sources failed: the result is an empty list paired with an empty array, which
        // replaces any input bytes that could not be parsed.
        if (sensors == null) {
            sensors = new ArrayList();
            finalBytes = new byte[0];
        }
        return new SensorsResult(sensors, finalBytes);
    }
}
