package base;

/** Marker interface of app.enums.EnumList. */
public interface EnumListBase {
}
