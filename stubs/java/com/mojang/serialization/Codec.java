// Stands in for the serialization library's codec; the mod only names it as a type.
package com.mojang.serialization;

public interface Codec<A> {
}
