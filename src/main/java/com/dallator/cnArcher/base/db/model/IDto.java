package com.dallator.cnArcher.base.db.model;

/**
 * It doesn't have any methods, it's just a tag.
 */
public interface IDto {

}
