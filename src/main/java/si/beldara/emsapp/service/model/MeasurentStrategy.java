/*
 * Names the two measurement strategies, one marked high consumption and one low.
 */
package si.beldara.emsapp.service.model;

public enum MeasurentStrategy
{
    high_consumption_A,
    low_consumption_B
}
