// Stand-in for the accessor interface Realm generates for model.Film (shrunk name kept): exactly the
// accessors model.Film overrides.
package io.realm;

import java.util.Date;

public interface f {
    void a(Boolean developed);

    void b(Boolean finished);

    void b(String summary);

    void c(Boolean redeveloped);

    void c(boolean locked);

    void g(Date creationDate);

    void h(Date developmentDate);

    void i(Date redevelopmentDate);

    void j(Date redevelopmentInitDate);

    void k(Date expectedDate);

    Long o();

    boolean p();

    Date q();

    Date r();

    Boolean s();

    Boolean t();

    String u();

    Boolean v();

    Date w();

    Date x();

    Date y();
}
