/*
 * Four family roles, declared as dad, mom, son and daughter.
 */
package com.lanvevo.meijia.model;

/**
 * 角色：爸，妈，儿，女
 * 
 */
public enum RoleType {
  Dad,
  Mom,
  Son,
  Daughter;
}
