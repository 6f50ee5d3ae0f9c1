// Stand-in for the accessor interface Realm generates for model.Film: exactly the accessors
// model.Film overrides.
package io.realm;

import java.util.Date;

/**
 * Gives every Film field a getter and a setter except id, which has only a getter, whereas Realm's
 * generated interface also declares realmSet$id.
 */
public interface com_solnedex_gudakpro_model_FilmRealmProxyInterface {
    void realmSet$developed(Boolean developed);

    void realmSet$finished(Boolean finished);

    void realmSet$summary(String summary);

    void realmSet$redeveloped(Boolean redeveloped);

    void realmSet$locked(boolean locked);

    void realmSet$creationDate(Date creationDate);

    void realmSet$developmentDate(Date developmentDate);

    void realmSet$redevelopmentDate(Date redevelopmentDate);

    void realmSet$redevelopmentInitDate(Date redevelopmentInitDate);

    void realmSet$expectedDate(Date expectedDate);

    Long realmGet$id();

    boolean realmGet$locked();

    Date realmGet$creationDate();

    Date realmGet$developmentDate();

    Boolean realmGet$developed();

    Boolean realmGet$finished();

    String realmGet$summary();

    Boolean realmGet$redeveloped();

    Date realmGet$redevelopmentDate();

    Date realmGet$redevelopmentInitDate();

    Date realmGet$expectedDate();
}
