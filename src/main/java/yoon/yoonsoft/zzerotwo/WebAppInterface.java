/*
 * Declares an empty public class with no members.
 */
package yoon.yoonsoft.zzerotwo;

public class WebAppInterface {

}
