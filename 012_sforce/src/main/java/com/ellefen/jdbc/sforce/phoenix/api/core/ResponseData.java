package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpEntity;

/**
 * Holds the entity, content and related values of a response.
 */
public class ResponseData {

  /**
   * Plain holder with no checks. Every field is null or false until it is set.
   */
  private HttpEntity entity;

  private String content;

  /**
   * Defaults to false until setComplete(true) is called.
   */
  private boolean complete;

  private String contentType;

  /**
   * Kept separately from the content type, and either may be null.
   */
  private String encoding;

  /**
   * Accessor for the entity.
   */
  public HttpEntity getEntity() {

    return entity;
  }

  /**
   * Accessor for the entity.
   */
  public void setEntity(HttpEntity entity) {

    this.entity = entity;
  }

  /**
   * Accessor for the content.
   */
  public String getContent() {

    return content;
  }

  /**
   * Accessor for the content.
   */
  public void setContent(String content) {

    this.content = content;
  }

  /**
   * Accessor for the complete flag.
   */
  public boolean isComplete() {

    return complete;
  }

  /**
   * Accessor for the complete flag.
   */
  public void setComplete(boolean complete) {

    this.complete = complete;
  }

  /**
   * Content type of the response entity.
   */
  public String getContentType() {

    return contentType;
  }

  /**
   * Content type of the response entity.
   */
  public void setContentType(String contentType) {

    this.contentType = contentType;
  }

  /**
   * Accessor for the response entity encoding.
   */
  public String getEncoding() {

    return encoding;
  }

  /**
   * Accessor for the response entity encoding.
   */
  public void setEncoding(String encoding) {

    this.encoding = encoding;
  }

}
