/*
 * Wraps one Jericho Element. An absent attribute makes haveattr false and makes getattributo
 * return null.
 */
package uty;

import net.htmlparser.jericho.Element;

/**
 * Reads the attributes of a parsed page element.
 */
public class ElementAttr
    {
    private Element elemento;
    public ElementAttr(Element e)
        {
        elemento = e;
        }
    public boolean haveattr(String nome)
        {
        return elemento.getAttributeValue(nome) != null;
        }
    public String getattributo(String nome)
        {
        return elemento.getAttributeValue(nome);
        }
    }
