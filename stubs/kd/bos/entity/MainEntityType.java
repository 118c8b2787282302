/*
 * Stand-in for the host platform: the type of a main entity (a bill or basedata), built from the
 * form definitions in src/main/resources/forms or the data file's "$types".
 */
package kd.bos.entity;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
