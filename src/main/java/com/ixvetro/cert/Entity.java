/*
 * Holds one name string that defines equality and converts to and from bytes using the platform
 * default charset.
 */
package com.ixvetro.cert;

public class Entity {

  private String name;

  public Entity() {
  }

  public Entity(String name) {
    this.name = name;
  }

  /**
   * Equal only to an object of exactly the same class whose name is equal; subclasses never match
   * the base class.
   */
  public boolean equals(Object o) {
    return (o == null || getClass() != o.getClass()) ? false : name
        .equals(((Entity) o).getName());
  }

  public String getName() {
    return name;
  }

  public void initialize(byte[] bytes) {
    name = new String(bytes);
  }

  public byte[] save() {
    return name.getBytes();
  }

  public void setName(String name) {
    this.name = name;
  }
}
