/*
 * Joins a List over an enum type with EnumListBase, declaring no members itself.
 */
package app.enums;

import java.util.List;

import base.EnumListBase;

public interface EnumList<E extends Enum<E>> extends List<E>, EnumListBase {
}
