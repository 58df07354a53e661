/* Stand-in for the mapping SDK's interface of objects that write themselves as JSON. */
package com.sytenix.io

public interface JsonSerializable {
    public fun toJson(): String
}
