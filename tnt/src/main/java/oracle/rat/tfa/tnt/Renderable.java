package oracle.rat.tfa.tnt;

/**
 * An item of parse output (a heading or a read failure). Its text is its toString().
 */
public interface Renderable {
}
