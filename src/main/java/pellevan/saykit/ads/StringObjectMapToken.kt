/*
 * Gives Gson the generic type Map<String, Any> for deserialising into maps.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class StringObjectMapToken : TypeToken<Map<String, Any>>()
