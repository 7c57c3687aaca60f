// Stand-in for the permission library's result callback (kept under its obfuscated name).
package a.a.c;

public interface d<T> {
    void a(T t);
}
