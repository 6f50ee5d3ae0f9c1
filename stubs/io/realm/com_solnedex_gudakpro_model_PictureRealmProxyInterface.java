// Stand-in for the accessor interface Realm generates for model.Picture: exactly the accessors
// model.Picture overrides.
package io.realm;

import java.util.Date;

public interface com_solnedex_gudakpro_model_PictureRealmProxyInterface {
    void realmSet$name(String name);

    void realmSet$filmId(Long filmId);

    void realmSet$filePath(String filePath);

    void realmSet$lastModifyDate(Date lastModifyDate);

    void realmSet$finishedDate(Date finishedDate);

    String realmGet$name();

    Long realmGet$id();

    Long realmGet$filmId();

    String realmGet$filePath();

    Date realmGet$lastModifyDate();

    Date realmGet$finishedDate();
}
