/*
 * Display names for the sound choices, held in index order 0 to 20 as the trailing comments mark.
 * Entry 0 means that no sound is set, and every other entry names a sound.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class SoundNameList extends Vector
{
    SoundNameList( TaxiDriverApplication application )
    {
        super();        
        add("Не задан"); //0
        add("Сирена"); //1
        add("Шарик"); //2
        add("Колокол"); //3
        add("Горн"); //4
        add("Куранты"); //5
        add("Ворона"); //6
        add("Часы с кукушкой"); //7
        add("Барабан"); //8
        add("Эльфы"); //9
        add("Рост"); //10
        add("Шурик"); //11
        add("Снег"); //12
        add("Пружина"); //13
        add("Печатная машинка"); //14
        add("Падение"); //15
        add("Гонг (малый)"); //16
        add("Аккорд"); //17
        add("Восход"); //18
        add("Сигнал"); //19
        add("Переступ"); //20
    }
}
