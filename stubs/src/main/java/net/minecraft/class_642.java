// Стенд-ин Minecraft: ServerInfo (имя и адрес сервера из списка).
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
    }

    public enum class_8678 {
        field_45611,
        field_45612,
        field_45613
    }
}
