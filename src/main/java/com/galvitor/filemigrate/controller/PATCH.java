/*
 * Declares a runtime-retained annotation that JAX-RS treats as the HTTP PATCH verb, so methods
 * marked with it, such as the policy patch endpoint, receive PATCH requests.
 */
package com.galvitor.filemigrate.controller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.NameBinding;

@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@HttpMethod(value = "PATCH")
@NameBinding
public @interface PATCH {
}
