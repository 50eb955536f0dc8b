/*
 * Gives Gson the SerializedState type through a reusable TypeToken subclass.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

internal class SerializedStateTypeToken : TypeToken<SerializedState>()
