// Stand-in for the accessor interface Realm generates for model.Picture (shrunk name kept): exactly the
// accessors model.Picture overrides.
package io.realm;

import java.util.Date;

public interface l {
    void a(String name);

    void b(Long filmId);

    void b(String filePath);

    void b(Date lastModifyDate);

    void c(Date finishedDate);

    String f();

    Long g();

    Long h();

    String i();

    Date j();

    Date k();
}
