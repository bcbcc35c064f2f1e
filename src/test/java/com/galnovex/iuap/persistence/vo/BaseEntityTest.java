/*
 * Checks that BaseEntity sends setAttribute to a bean setter when one exists, and otherwise to an
 * extension map that getBeanMap exposes and removeExtProperty empties.
 */
package com.galnovex.iuap.persistence.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BaseEntityTest {

    /**
     * One bean property, name, so a bean-routed attribute can be told apart from an extension one.
     */
    public static class Person extends BaseEntity {
        private static final long serialVersionUID = 1L;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Test
    public void attributesReachBeanPropertiesAndExtensionProperties() {
        Person person = new Person();
        person.setAttribute("name", "Li");
        person.setAttribute("age", 30);
        assertEquals("Li", person.getName());
        assertEquals("Li", person.getAttribute("name"));
        assertEquals(Integer.valueOf(30), person.getAttribute("age"));
        // Only age appears: name went to the bean property, not into the map.
        assertEquals(Collections.singletonMap("age", 30), person.getBeanMap());
        assertTrue(person.getAllAttributeNames().containsAll(Arrays.asList("name", "age")));

        // removeExtProperty is expected to return the removed value and leave the map empty.
        assertEquals(Integer.valueOf(30), person.removeExtProperty("age"));
        assertNull(person.getAttribute("age"));
        assertTrue(person.getBeanMap().isEmpty());
    }
}
