package com.liulishuo.okdownload.core.n;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

/**
 * Request side of one connection: add headers and set the method before c() runs, then read the
 * result through the returned c_2.
 */
public interface c {

    void c(String name, String value);

    c_2 c() throws IOException;

    boolean c(String method) throws ProtocolException;

    void n();

    Map<String, List<String>> m();

    interface c_2 {
        InputStream S() throws IOException;

        Map<String, List<String>> g();

        String n(String name);

        int F() throws IOException;
    }

    interface n {

        c c(String url) throws IOException;
    }
}
